// Stand-in for io.github.centrifugal.centrifuge.DisconnectEvent of centrifuge-java (0.0.x; the served 0.4.1 has other names).
package io.github.centrifugal.centrifuge;

public class DisconnectEvent
{
}
