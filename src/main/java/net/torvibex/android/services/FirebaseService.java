package net.torvibex.android.services;

import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import net.torvibex.android.utils.Notifications;

public class FirebaseService extends FirebaseMessagingService {

    // SERVICE

    public FirebaseService() {}

    // TOKEN

    // ***** SOBRESCREVE O MÉTODO onNewToken PARA OBTER O TOKEN DE DISPOSITIVO *****

    @Override
    public void onNewToken(String s) {
        super.onNewToken(s);

        // SALVA O TOKEN
        Notifications.saveToken(s, this);
    }

    // MENSAGENS

    // ***** SOBREESCREVE O MÉTODO onMessageReceived PARA OBTER MENSAGENS PUSH *****

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // CASO A MENSAGEM PUSH CONTENHA UMA NOTIFICAÇÃO
        if (remoteMessage.getNotification() != null) {
            Log.e("APP", "Firebase notification: "+remoteMessage.getNotification().getBody());
        }

        // CASO A MENSAGEM PUSH CONTENHA DADOS (PAYLOAD)
        if (remoteMessage.getData().size() > 0) {
            Log.e("APP", "Firebase notification payload: "+remoteMessage.getData());
        }
    }
}
