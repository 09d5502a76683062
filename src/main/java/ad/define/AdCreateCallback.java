package ad.define;

import com.aldevan.cantaloupe.bean.CreateResp;

import app.channel.model.ChannelInfo;

import java.util.List;

public interface AdCreateCallback {
    /**
     * Receives a create response, whether it holds ads, and the stored channel sequence.
     */
    void onCreateResult(CreateResp createResp, boolean isAdData, List<ChannelInfo> channelSequence);
}
