// Stand-in for io.github.centrifugal.centrifuge.EventListener of centrifuge-java (0.0.x; the served 0.4.1 has other names).
package io.github.centrifugal.centrifuge;

public abstract class EventListener
{

    public void onConnect(Client client, ConnectEvent event)
    {
    }

    public void onDisconnect(Client client, DisconnectEvent event)
    {
    }

}
