package net.torvibex.android.utils;

import android.app.Activity;
import android.content.Context;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.util.Arrays;
import java.util.List;

public class Billing {

    // BILLING

    private BillingClient billingClient;
    private boolean isConnected = false;

    // LISTENERS

    private PurchaseListener purchaseListener;

	/*
	CONSTRUTOR
	*/

    public Billing(Context context, ConnectionListener connectionListener) {
        initialize(context, connectionListener);
    }

	/*
	INICILIZACAO
	*/

    // INICILIZA BILLING CLIENT
    private void initialize(Context context, ConnectionListener connectionListener) {
        // CASO O CONTEXTO NÃO SEJA NULO
        if (context != null) {
            // INICIALIZA BILLING CLIENT
            billingClient = BillingClient.newBuilder(context)
                    .setListener(new PurchasesUpdatedListener() {
                        @Override
                        public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchaseList) {
                            switch (billingResult.getResponseCode()) {
                                // RESULTADO OK E PURCHASE LIST NÃO NULO
                                case BillingClient.BillingResponseCode.OK:
                                    if (purchaseList != null) {
                                        // PARA CADA PURCHASE DA LISTA
                                        for (Purchase purchase: purchaseList) {
                                            if (verifyPurchase(purchase)) {
                                                handlePurchase(purchase);
                                            }
                                        }
                                    } else if (purchaseListener != null) {
                                        // RESULTADO OK SEM LISTA É TRATADO COMO ERRO
                                        purchaseListener.onError(billingResult.getResponseCode());
                                    }
                                    break;

                                // RESULTADO CANCELADO
                                case BillingClient.BillingResponseCode.USER_CANCELED:
                                    if (purchaseListener != null) {
                                        purchaseListener.onCancelled();
                                    }
                                    break;

                                // OUTROS RESULTADOS
                                default:
                                    if (purchaseListener != null) {
                                        purchaseListener.onError(billingResult.getResponseCode());
                                    }
                                    break;
                            }
                        }
                    })
                    .enablePendingPurchases()
                    .build();

            // INICIALIZA CONEXAO COM BILLING
            startConnection(connectionListener);
        }
    }

    // INICIA CONEXAO BILLING
    private void startConnection(final ConnectionListener connectionListener) {
        // CASO O CLIENTE BILLING EXISTA
        if (billingClient != null) {
            billingClient.startConnection(new BillingClientStateListener() {
                @Override
                public void onBillingSetupFinished(BillingResult billingResult) {
                    isConnected = (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK);

                    if (connectionListener != null) {
                        connectionListener.connected(isConnected);
                    }
                }

                @Override
                public void onBillingServiceDisconnected() {
                    isConnected = false;

                    if (connectionListener != null) {
                        connectionListener.connected(false);
                    }
                }
            });
        } else if (connectionListener != null) {
            connectionListener.connected(false);
        }
    }

	/*
	METODOS DE COMPRA ÚNICA DE PRODUTOS
	*/

    // OBTÉM PRODUTOS
    public void getProducts(String[] identifiers, final ProductsListener productsListener) {
        // CASO O CLIENTE BILLING EXISTA E O ARRAY DE IDENTIFICADORES NÃO SEJA NULO
        if (billingClient != null && identifiers != null) {
            // OBTÉM LISTA DE IDENTIFICADORES DE PRODUTOS
            List<String> identifiersList = Arrays.asList(identifiers);

            // PREPARA PRODUTOS PARA A COMPRA
            SkuDetailsParams.Builder skuDetailsParams = SkuDetailsParams.newBuilder();
            skuDetailsParams.setSkusList(identifiersList).setType(BillingClient.SkuType.INAPP);
            billingClient.querySkuDetailsAsync(skuDetailsParams.build(), new SkuDetailsResponseListener() {
                @Override
                public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
                    // CASO O PEDIDO TENHA SIDO ATENDIDO
                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                        if (productsListener != null) {
                            // EXECUTA CALLBACK
                            productsListener.onResponse(skuDetailsList);
                        }
                    }
                }
            });
        }
    }

    // COMPRA PRODUTO
    public void buyProduct(long userId, SkuDetails detail, Context context) {
        // CASO O DETALHE E A ACTIVITY NÃO SEJAM NULOS
        if (detail != null && context instanceof Activity) {
            // PREPARA PARAMETROS DE COMPRA DE PRODUTOS
            BillingFlowParams.Builder skuDetailsParams = BillingFlowParams.newBuilder();
            skuDetailsParams.setObfuscatedAccountId(Long.toString(userId)).setSkuDetails(detail);
            billingClient.launchBillingFlow((Activity) context, skuDetailsParams.build());
        }
    }

	/*
	METODOS DE COMPRA DE ASSINATURAS
	*/

    // OBTÉM ASSINATURAS
    public void getSubscriptions(String[] identifiers, final ProductsListener productsListener) {
        // CASO O CLIENTE BILLING EXISTA E O ARRAY DE IDENTIFICADORES NÃO SEJA NULO
        if (billingClient != null && identifiers != null) {
            // OBTÉM LISTA DE IDENTIFICADORES DO ARRAY
            List<String> identifiersList = Arrays.asList(identifiers);

            // PREPARA ASSINATURAS PARA COMPRA
            SkuDetailsParams.Builder skuDetailsParams = SkuDetailsParams.newBuilder();
            skuDetailsParams.setSkusList(identifiersList).setType(BillingClient.SkuType.SUBS);
            billingClient.querySkuDetailsAsync(skuDetailsParams.build(), new SkuDetailsResponseListener() {
                @Override
                public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
                    // CASO O PEDIDO TENHA SIDO ATENDIDO
                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                        if (productsListener != null) {
                            // EXECUTA CALLBACK
                            productsListener.onResponse(skuDetailsList);
                        }
                    }
                }
            });
        }
    }

    // COMPRA ASSINATURA
    public void buySubscription(long userId, SkuDetails detail, Context context) {
        // CASO O DETALHE E A ACTIVITY NÃO SEJAM NULOS
        if (detail != null && context instanceof Activity) {
            // PREPARA PARAMETROS DE COMPRA DE ASSINATURAS
            BillingFlowParams.Builder skuDetailsParams = BillingFlowParams.newBuilder();
            skuDetailsParams.setObfuscatedAccountId(Long.toString(userId)).setSkuDetails(detail);
            billingClient.launchBillingFlow((Activity) context, skuDetailsParams.build());
        }
    }

	/*
	METODOS AUXILIARES
	*/

    // MANIPULA FLUXO DA COMPRA
    private void handlePurchase(final Purchase purchase) {
        // CASO O CLIENTE BILLING E A COMPRA EXISTAM
        if (billingClient != null && purchase != null) {
            // CONSOME COMPRA
            ConsumeParams.Builder consumeParams = ConsumeParams.newBuilder();
            consumeParams.setPurchaseToken(purchase.getPurchaseToken());
            billingClient.consumeAsync(consumeParams.build(), new ConsumeResponseListener() {
                @Override
                public void onConsumeResponse(BillingResult billingResult, String purchaseToken) {
                    // CASO O PEDIDO DE CONSUMO TENHA SIDO ACEITO
                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                        if (purchaseListener != null) {
                            // EXECUTA CALLBACK
                            purchaseListener.onPurchase(purchase);
                        }
                    }
                }
            });
        }
    }

    // MÉTODO QUE DEFINE LISTENER DE COMPRA
    public void setPurchaseListener(PurchaseListener purchaseListener) {
        this.purchaseListener = purchaseListener;
    }

    // VERIFICA COMPRA
    private boolean verifyPurchase(Purchase purchase) {
        boolean result = (purchase != null);

        return result;
    }

	/*
	LISTENERS
	*/

    // LISTENER DE CONEXAO
    public interface ConnectionListener {
        void connected(boolean connected);
    }

    // LISTENER DE PRODUTOS
    public interface ProductsListener {
        void onResponse(List<SkuDetails> skuDetailsList);
        void onError(int code);
    }

    // LISTENER DE PURCHASE
    public interface PurchaseListener {
        void onPurchase(Purchase purchase);
        void onCancelled();
        void onError(int code);
    }
}
