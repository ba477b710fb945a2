// Stand-in for io.github.centrifugal.centrifuge.PublishEvent of centrifuge-java (0.0.x; the served 0.4.1 has other names).
package io.github.centrifugal.centrifuge;

public class PublishEvent
{

    private byte[] data;

    PublishEvent(byte[] data)
    {
        this.data = data;
    }

    /**
     * @return The published data: UTF-8 JSON.
     */
    public byte[] getData()
    {
        return data;
    }

}
