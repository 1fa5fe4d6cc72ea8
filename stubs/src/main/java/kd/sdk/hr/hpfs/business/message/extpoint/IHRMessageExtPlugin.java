// Stand-in of the platform class kd.sdk.hr.hpfs.business.message.extpoint.IHRMessageExtPlugin: extension point around a send.
package kd.sdk.hr.hpfs.business.message.extpoint;

public interface IHRMessageExtPlugin {

    default void beforeSend(HRMessageBeforeSendEventArgs args) {
    }

    default void afterSend(HRMessageAfterSendEventArgs args) {
    }
}
