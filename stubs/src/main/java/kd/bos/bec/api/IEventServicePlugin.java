// Stand-in of the platform class kd.bos.bec.api.IEventServicePlugin: a business-event subscriber.
package kd.bos.bec.api;

import kd.bos.bec.model.KDBizEvent;

public interface IEventServicePlugin {

    Object handleEvent(KDBizEvent event);
}
