/*
 * Runs the effect operation for change records named in a business event. The event source is read
 * as a JSON array, and the comma-separated ids come from the businessKeys property of its first
 * element. Only ids that match a change record with datastatus 0, 1 or 2 are passed to
 * ChgUtils.executeOperate as "effect" on hpfs_chgrecord. The method returns null in every outcome.
 */
package kd.hr.hpfs.business.application.event;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.bec.api.IEventServicePlugin;
import kd.bos.bec.model.JsonEvent;
import kd.bos.bec.model.KDBizEvent;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.hr.hpfs.business.domain.perchg.ChgRecordRepository;
import kd.sdk.hr.hpfs.utils.ChgUtils;

public class ChgRecordEffectEventServicePlugin implements IEventServicePlugin {
	private static final Log LOG = LogFactory.getLog(ChgRecordEffectEventServicePlugin.class);

	@Override
	public Object handleEvent(KDBizEvent event) {
		JsonEvent jsonEvent = (JsonEvent) event;
		LOG.info("eventId:{},eventNumber:{},source:{}", jsonEvent.getEventId(),
				jsonEvent.getEventNumber(), jsonEvent.getSource());
		JSONArray sourceJson = JSONObject.parseArray(jsonEvent.getSource());
		String businessKeysStr = sourceJson.getJSONObject(0).getString("businessKeys");
		// Splits on commas and parses each part, so "12,34" gives [12, 34]; a missing businessKeys
		// value throws NullPointerException on split, and a non-numeric or empty part throws
		// NumberFormatException.
		List<Long> businessKeys = Arrays.stream(businessKeysStr.split(",")).map(Long::valueOf).collect(Collectors.toList());
		LOG.info("businessKeys:{}", businessKeys);
		// Ids with no record, or whose record has any other datastatus, are dropped without a
		// warning; only the loaded ids are used below.
		DynamicObject[] chgRecords = ChgRecordRepository.load("id", new QFilter[]
				{new QFilter("id", QCP.in, businessKeys),
						new QFilter("datastatus", QCP.in, Lists.newArrayList("0", "2", "1"))});

		// When no id survives the filter, the effect operation is never called.
		if (chgRecords.length == 0) {
			LOG.warn("chgRecords is empty");
			return null;
		}
		List<Long> chgRecordIds = Arrays.stream(chgRecords).map(chgRecord -> chgRecord.getLong("id"))
				.collect(Collectors.toList());
		LOG.info("chgRecordIds:{}", chgRecordIds);

		// 执行生效
		ChgUtils.executeOperate(chgRecordIds.toArray(), "hpfs_chgrecord", "effect");
		return null;

	}
}
