// Stand-in of the platform class kd.bos.message.channel.cache.MsgServiceCache: message channels read from the stored msg_channel rows.
package kd.bos.message.channel.cache;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.message.channel.model.MsgChannelInfo;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class MsgServiceCache {

    /** The channel with that number, null when none is stored. */
    public static MsgChannelInfo getMsgChannel(String number) {
        DynamicObject row = new HRBaseServiceHelper("msg_channel").queryOne("category",
                new QFilter[]{new QFilter("number", "=", number)});
        return row == null ? null : new MsgChannelInfo(row.getString("category"));
    }
}
