package ad.define;

import com.aldevan.cantaloupe.bean.CreateResp;

import app.channel.model.ChannelInfo;

import java.util.List;

public interface AdCreateCallback {
    /**
     * Receives a create response, a preload flag and a ChannelInfo list.
     */
    void onCreateResult(CreateResp ad, boolean isPreload, List<ChannelInfo> failedList);
}
