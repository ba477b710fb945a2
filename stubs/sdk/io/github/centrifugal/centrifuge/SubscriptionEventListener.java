// Stand-in for io.github.centrifugal.centrifuge.SubscriptionEventListener of centrifuge-java (0.0.x; the served 0.4.1 has other names).
package io.github.centrifugal.centrifuge;

public abstract class SubscriptionEventListener
{

    public void onSubscribeSuccess(Subscription subscription, SubscribeSuccessEvent event)
    {
    }

    public void onPublish(Subscription subscription, PublishEvent event)
    {
    }

}
