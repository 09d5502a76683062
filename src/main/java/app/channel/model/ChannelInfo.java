/*
 * A plain mutable holder that pairs a channel name with an integer weight, both filled through
 * setters.
 */
package app.channel.model;

/**
 * 渠道及其权重（越靠前权重越高）。
 */
public class ChannelInfo {

    private String channel;
    private int weight;

    public String getChannel() {
        return channel;
    }

    public void setChannel(String channel) {
        this.channel = channel;
    }

    public void setWeight(int weight) {
        this.weight = weight;
    }
}
