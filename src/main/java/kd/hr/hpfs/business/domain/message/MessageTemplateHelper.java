/*
 * Loads a message template record by number and turns its JSON template into title and content
 * text, or into short-message variables, for a MessageInfo. parseTemplateContent picks the path
 * from the template's channel category: category "newshortMsg" goes to setNewShortMsg, which fills
 * a variable map from the "variableSetting" array; every other template goes to
 * doParseTemplateContent, which replaces each {path} placeholder with a value read from the
 * business record. Both paths first call loadAndProcessBusinessData, which loads the record with
 * id bizDataId and, for onboarding bills, swaps its url for a shortened link. The caller's
 * tplParams map is shared and mutated along the way, gaining "mc_url" and resolved placeholder
 * values.
 */
package kd.hr.hpfs.business.domain.message;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.sql.Timestamp;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.ext.hr.web.dto.SafeUrlDTO;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.message.channel.cache.MsgServiceCache;
import kd.bos.message.channel.model.MsgChannelInfo;
import kd.bos.message.util.PluginUtil;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.url.UrlService;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hpfs.business.application.service.config.IDevParamConfigService;
import kd.sdk.hr.hpfs.business.message.HRMessageRequest;

/**
 * 消息模板解析助手类
 * 用于处理消息模板的加载、参数解析和内容格式化
 */
public class MessageTemplateHelper {

    private static final Log LOG = LogFactory.getLog(MessageTemplateHelper.class);

    /**
     * Only records of this entity type get their url rewritten and shortened in
     * loadAndProcessBusinessData.
     */
    private static final String ONBOARD_BILL_ENTITY = "hom_onbrdbilltpl";
    /**
     * Passed with the url and candidate id to the short-link service's longToShortByConfig call.
     */
    private static final String SAFE_TIME_CONFIG = "1060_S";
    /**
     * Pattern used to show Timestamp fields as dates in formatted content.
     */
    private static final String DATE_FORMAT_PATTERN = "yyyy-MM-dd";
    /**
     * Dev parameter whose value replaces the platform domain context url inside links, in dealUrl.
     */
    private static final String DEV_PARAM_KEY = "hrmobforce.domain.contextUrl";

    /**
     * 根据模板编号查询消息模板
     *
     * @param templateNumber 模板编号
     * @return 模板动态对象
     */
    public DynamicObject getTemplate(String templateNumber) {
        // Any exception from the query is logged and turned into null, so callers must null-check
        // the result.
        try {
            HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("msg_template");
            QFilter[] qFilters = {new QFilter("number", "=", templateNumber)};
            return serviceHelper.loadDynamicObject(qFilters);
        } catch (Exception e) {
            LOG.error("查询消息模板异常, templateNumber:{}", templateNumber, e);
            return null;
        }
    }

    /**
     * 解析消息模板内容（兼容方法）
     *
     * @param request      消息请求
     * @param templateDy   模板动态对象
     * @param tplParams    模板参数
     * @return 标题和内容映射
     */
    @Deprecated
    public Map<String, String> parseTemplateContent(HRMessageRequest request, DynamicObject templateDy, Map<String, Object> tplParams) {
        // Passes a null MessageInfo, so nothing is written back to a message, and the new
        // short-message path is never taken, even for templates on such a channel.
        return doParseTemplateContent(request, templateDy, tplParams, null);
    }

    /**
     * 解析消息模板内容
     *
     * @param request      消息请求
     * @param templateDy   模板动态对象
     * @param tplParams    模板参数
     * @param messageInfo  消息信息对象
     * @return 标题和内容映射
     */
    public Map<String, String> parseTemplateContent(HRMessageRequest request, DynamicObject templateDy,
                                                   Map<String, Object> tplParams, MessageInfo messageInfo) {
        // The channel check comes first because setNewShortMsg calls methods on messageInfo
        // without a null check, while doParseTemplateContent skips the write-back when messageInfo
        // is null.
        if (isNewMsgChannel(templateDy)) {
            return setNewShortMsg(request, templateDy, tplParams, messageInfo);
        }
        return doParseTemplateContent(request, templateDy, tplParams, messageInfo);
    }

    /**
     * 执行模板内容解析
     *
     * @param request      消息请求
     * @param templateDy   模板动态对象
     * @param tplParams    模板参数
     * @param messageInfo  消息信息对象
     * @return 标题和内容映射
     */
    private Map<String, String> doParseTemplateContent(HRMessageRequest request, DynamicObject templateDy,
                                                     Map<String, Object> tplParams, MessageInfo messageInfo) {
        Long bizDataId = request.getBizDataId();
        Map<String, Object> tempInParams = request.getTemplateParams();
        Map<String, String> titleContentMap = new HashMap<>(16);

        String msgTemplate = templateDy.getLocaleString("msgtemplate").getLocaleValue();
        // The record is loaded, possibly putting "mc_url" into tplParams, before request params
        // are merged; a request param with the same key then overwrites that value.
        DynamicObject businessDy = loadAndProcessBusinessData(templateDy, bizDataId, tplParams, msgTemplate);
        tplParams.putAll(tempInParams);

        // The template JSON is read one level deep: a plain value is formatted under its own key,
        // and a nested object contributes each inner entry under the inner key, so an inner key
        // can overwrite an outer key of the same name.
        JSONObject mObject = JSONObject.parseObject(msgTemplate);
        for (Map.Entry<String, Object> entry : mObject.entrySet()) {
            Object value = entry.getValue();
            if (!PluginUtil.isJSONObject(value)) {
                titleContentMap.put(entry.getKey(),
                        fullFormatTplContentParam(value.toString(), businessDy, tplParams));
                continue;
            }

            // The nested value is reparsed from its string form; a null result is skipped.
            JSONObject con = JSONObject.parseObject(value.toString());
            if (con == null) {
                continue;
            }
            for (Map.Entry<String, Object> innerEntry : con.entrySet()) {
                titleContentMap.put(innerEntry.getKey(),
                        fullFormatTplContentParam(innerEntry.getValue().toString(), businessDy, tplParams));
            }
        }

        // Keys are matched case-insensitively by suffix, e.g. "emailTitle" sets the title and
        // "smsContent" sets the content; when several keys share a suffix, the last one met in
        // HashMap iteration order wins.
        if (messageInfo != null) {
            for (Map.Entry<String, String> entry : titleContentMap.entrySet()) {
                String key = entry.getKey().toLowerCase(Locale.ENGLISH);
                if (key.endsWith("title")) {
                    messageInfo.setMessageTitle(new LocaleString(entry.getValue()));
                } else if (key.endsWith("content")) {
                    messageInfo.setMessageContent(new LocaleString(entry.getValue()));
                }
            }
        }

        return titleContentMap;
    }

    /**
     * 设置新短信通道的模板内容
     *
     * @param request      消息请求
     * @param templateDyn  模板动态对象
     * @param tplParams    模板参数
     * @param messageInfo  消息信息对象
     * @return 变量映射
     */
    private Map<String, String> setNewShortMsg(HRMessageRequest request, DynamicObject templateDyn,
                                              Map<String, Object> tplParams, MessageInfo messageInfo) {
        Long businessId = request.getBizDataId();
        String msgTemplate = templateDyn.getLocaleString("msgtemplate").getLocaleValue();
        DynamicObject businessDynamicObject = loadAndProcessBusinessData(templateDyn, businessId, tplParams, msgTemplate);

        // Maps each short-message variable name to its resolved value; it is also used to render
        // msgcontent and is returned to the caller.
        Map<String, String> variableMap = new HashMap<>(16);
        JSONObject jsonObject = JSONObject.parseObject(msgTemplate);
        // Each element pairs a variable name with a value expression such as
        // "{model.candidate.name}".
        JSONArray variableSetting = jsonObject.getJSONArray("variableSetting");

        for (Object variable : variableSetting) {
            JSONObject variableObject = (JSONObject) variable;
            String variableName = variableObject.getString("smstplvariablename");
            String variableValue = variableObject.getString("smstplvariablevalue");
            // Escaped braces, then plain braces, are removed, so "{model.name}" becomes
            // "model.name".
            variableValue = variableValue.replace("\\{", "").replace("\\}", "");
            variableValue = variableValue.replaceAll("[{}]", "");

            // Values not starting with "model." are literals and pass through unchanged.
            if (!variableValue.startsWith("model.")) {
                variableMap.put(variableName, variableValue);
                continue;
            }

            // Takes the text after "model.", e.g. "model.candidate.name" gives "candidate.name";
            // only the first segment, "candidate", is checked as a property, but the full path is
            // read.
            String propertyStr = variableValue.split("model.")[1];
            String property = propertyStr;

            if (propertyStr.contains(".")) {
                property = propertyStr.split("\\.")[0];
            }

            if (businessDynamicObject != null && businessDynamicObject.containsProperty(property)) {
                // The url is used only if it looks like a link (contains "http"); otherwise the
                // bare expression text is sent. Either way the same value is also stored under
                // "mc_url".
                if ("url".equals(property)) {
                    String safeLoginUrl = businessDynamicObject.getString("url");
                    if (HRStringUtils.isNotBlank(safeLoginUrl) && safeLoginUrl.contains("http")) {
                        variableMap.put(variableName, safeLoginUrl);
                        variableMap.put("mc_url", safeLoginUrl);
                    } else {
                        variableMap.put(variableName, variableValue);
                        variableMap.put("mc_url", variableValue);
                    }
                } else {
                    variableMap.put(variableName, businessDynamicObject.getString(propertyStr));
                }
            } else {
                // When there is no record, or it lacks the property, the expression text itself,
                // e.g. "model.name", becomes the value.
                variableMap.put(variableName, variableValue);
            }
        }

        LOG.info("###MessageTemplateHelper.setNewShortMsg.setNewShortMsg variableMap:{}", variableMap);
        // Writes the short-message template id and variables, the plain title, and msgcontent with
        // its ${name} placeholders filled from variableMap.
        messageInfo.setNewSmsMessageInfo(jsonObject.getString("smstpl"), variableMap);
        messageInfo.setMessageTitle(new LocaleString(jsonObject.getString("title")));
        messageInfo.setMessageContent(new LocaleString(renderString(jsonObject.getString("msgcontent"), variableMap)));

        // An empty tplParams is replaced by a new empty map; otherwise the shared map, including
        // any "mc_url" added while loading, is passed on.
        if (CollectionUtils.isEmpty(tplParams)) {
            messageInfo.setParams(new HashMap<>(0));
        } else {
            messageInfo.setParams(tplParams);
        }

        return variableMap;
    }

    /**
     * 渲染字符串模板
     *
     * @param template 模板字符串
     * @param params   参数映射
     * @return 渲染后的字符串
     */
    private static String renderString(final String template, final Map<String, String> params) {
        // A null template or a null params map returns the template unchanged.
        if (template == null || params == null) {
            return template;
        }

        // The lazy match finds each ${key}, and the key is trimmed, so "${ name }" looks up
        // "name". An unknown key keeps the original placeholder: with {name=Ann}, "Hi ${name},
        // ${x}" becomes "Hi Ann, ${x}". quoteReplacement keeps $ and \ in values from being read
        // as group references.
        Pattern pattern = Pattern.compile("\\$\\{(.+?)}");
        Matcher matcher = pattern.matcher(template);
        StringBuffer sb = new StringBuffer();

        while (matcher.find()) {
            final String key = matcher.group(1).trim();
            final String value = params.getOrDefault(key, matcher.group());
            matcher.appendReplacement(sb, Matcher.quoteReplacement(value));
        }

        matcher.appendTail(sb);
        return sb.toString();
    }

    /**
     * 判断是否为新短信通道
     *
     * @param templateDyn 模板动态对象
     * @return 是否为新短信通道
     */
    private boolean isNewMsgChannel(DynamicObject templateDyn) {
        // A blank channel selects the classic path; otherwise the cached channel info decides, and
        // only the category "newshortMsg" returns true.
        String msgChannel = templateDyn.getString("msgchannel");
        if (HRStringUtils.isBlank(msgChannel)) {
            return false;
        }
        MsgChannelInfo msgChannelInfo = MsgServiceCache.getMsgChannel(msgChannel);
        if (msgChannelInfo != null) {
            String category = msgChannelInfo.getCategory();
            if ("newshortMsg".equals(category)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 加载并处理业务数据
     *
     * @param templateDy   模板动态对象
     * @param bizDataId    业务数据ID
     * @param params       参数映射
     * @param msgTemplate  消息模板
     * @return 业务数据动态对象
     */
    private DynamicObject loadAndProcessBusinessData(DynamicObject templateDy, Long bizDataId,
                                                    Map<String, Object> params, String msgTemplate) {
        LOG.info(MessageFormat.format("loadAndProcessBusinessData###msgTemplate is: {0},templateNumber is {1},applybill is {2}",
                msgTemplate, templateDy.getString("number"), bizDataId));

        // The id of the template's msgentity names the entity, and the record whose id equals
        // bizDataId is loaded from it; a template without msgentity has no record.
        DynamicObject msgEntity = templateDy.getDynamicObject("msgentity");
        String entityName = msgEntity == null ? null : msgEntity.getString("id");
        DynamicObject businessDynamicObject = HRStringUtils.isEmpty(entityName) ? null : new HRBaseServiceHelper(entityName)
                .loadDynamicObject(new QFilter("id", "=", bizDataId));

        // Returns null when the entity name or the record is empty; the formatting steps then fill
        // the placeholders from the caller's template parameters.
        if (HRStringUtils.isEmpty(entityName) || HRObjectUtils.isEmpty(businessDynamicObject)) {
            LOG.error("业务数据为空, bizDataId:{}", bizDataId);
            return null;
        }

        // For onboarding bills, the stored url is rebased by dealUrl, shortened by the hbss
        // safe-url service using the candidate id, and then rebased again.
        if (ONBOARD_BILL_ENTITY.equals(businessDynamicObject.getDynamicObjectType().getName())) {
            String url = dealUrl(businessDynamicObject.getString("url"));
            String candidateId = businessDynamicObject.getString("candidate.id");

            SafeUrlDTO safeUrlDTO = (SafeUrlDTO) DispatchServiceHelper.invokeBizService("hrmp", "hbss",
                    "IHBSSSafeUrlService", "longToShortByConfig", new Object[]{url, SAFE_TIME_CONFIG, candidateId});
            LOG.info("loadAndProcessBusinessData#url{}", safeUrlDTO.toString());

            String safeLoginUrl = safeUrlDTO.getSafeUrl();
            safeLoginUrl = dealUrl(safeLoginUrl);

            // The short link replaces the record's url in memory, and is published as "mc_url",
            // only when it is non-empty and contains "http"; otherwise the record keeps its
            // original url.
            if (HRStringUtils.isNotEmpty(safeLoginUrl) && safeLoginUrl.contains("http")) {
                businessDynamicObject.set("url", safeLoginUrl);
                params.put("mc_url", safeLoginUrl);
            }
        }

        return businessDynamicObject;
    }

    /**
     * 处理URL地址
     *
     * @param url 原始URL
     * @return 处理后的URL
     */
    private static String dealUrl(String url) {
        // Replaces every occurrence of the platform domain context url with the configured value.
        // A blank url or an empty setting leaves the url untouched, and a null url comes back as
        // an empty string.
        String contextUrl = IDevParamConfigService.getInstance()
                .queryBusinessValueByBusinessKey(DEV_PARAM_KEY);
        if (!HRStringUtils.isBlank(url) && HRStringUtils.isNotEmpty(contextUrl)) {
            LOG.info("loadAndProcessBusinessData#before transfer:{}", url);
            url = url.replace(UrlService.getDomainContextUrl(), contextUrl);
            LOG.info("loadAndProcessBusinessData#after transfer:{}", url);
        }
        return Optional.ofNullable(url).orElse("");
    }

    /**
     * 完整格式化模板内容参数
     *
     * @param contentStr           内容字符串
     * @param businessDynamicObject 业务数据动态对象
     * @param paramMap             参数映射
     * @return 格式化后的内容
     */
    private static String fullFormatTplContentParam(String contentStr, DynamicObject businessDynamicObject,
                                                   Map<String, Object> paramMap) {
        List<String> params = new ArrayList<>();
        // Rewrites {path} placeholders to MessageFormat indexes and collects the paths in order,
        // e.g. "Dear {model.name}" becomes "Dear {0}" with params [model.name].
        String content = parseMsgTemplate(contentStr, params);
        List<String> paramValueList = new ArrayList<>(params.size());

        for (String param : params) {
            // With no record, the value is paramMap's entry under the bare field key, or an empty
            // string.
            if (businessDynamicObject == null) {
                paramValueList.add(HRStringUtils.cnulls(paramMap.get(param.substring(param.lastIndexOf('.') + 1)), ""));
                continue;
            }

            // Path walking starts at index 1, so the first segment is skipped:
            // "model.candidate.name" follows candidate and reads name. If a link along the way is
            // null, the field key itself becomes the value.
            String[] paramKey = param.split("\\.");
            DynamicObject object = getDynamicObject(paramKey, businessDynamicObject, 1);
            String fieldKey = paramKey[paramKey.length - 1];

            if (Objects.isNull(object)) {
                paramValueList.add(fieldKey);
                paramMap.put(param, fieldKey);
                continue;
            }

            String resolvedValue = "";
            // A property of the entity is read directly, with Timestamps shown as yyyy-MM-dd; any
            // other key falls back to paramMap under the bare field key, or to an empty string.
            if (object.getDataEntityType().getProperties().containsKey(fieldKey)) {
                Object fieldValue = object.get(fieldKey);
                if (fieldValue != null && Timestamp.class.equals(fieldValue.getClass())) {
                    resolvedValue = HRDateTimeUtils.format(object.getDate(fieldKey), DATE_FORMAT_PATTERN);
                } else {
                    resolvedValue = object.getString(fieldKey);
                }
            } else {
                resolvedValue = HRStringUtils.cnulls(paramMap.get(fieldKey), "");
            }

            paramValueList.add(resolvedValue);
            // Only non-empty values are written back to paramMap, under the full path, which
            // changes the caller's tplParams.
            if (HRStringUtils.isNotEmpty(resolvedValue)) {
                paramMap.put(param, resolvedValue);
            }
        }

        // Values are passed as arguments, so braces inside them are not parsed; single quotes in
        // the template text itself are doubled so that MessageFormat keeps them as text.
        return MessageFormat.format(content.replace("'", "''"), paramValueList.toArray());
    }

    /**
     * 根据路径获取动态对象
     *
     * @param split               路径数组
     * @param dynamicObject       根动态对象
     * @param index               起始索引
     * @return 目标动态对象
     */
    private static DynamicObject getDynamicObject(String[] split, DynamicObject dynamicObject, int index) {
        DynamicObject current = dynamicObject;
        // Follows each middle segment from index up to, but not including, the last one, which is
        // the field name, and returns null as soon as a link is null. For "model.name" the loop
        // does not run and the root is returned.
        for (int i = index; i < split.length - 1; i++) {
            current = current.getDynamicObject(split[i]);
            if (Objects.isNull(current)) {
                return null;
            }
        }
        return current;
    }

    /**
     * 解析消息模板字符串，提取参数
     *
     * @param msgTemplate 消息模板
     * @param params      参数列表
     * @return 处理后的模板
     */
    private static String parseMsgTemplate(String msgTemplate, List<String> params) {
        // Empty input gives "", and text with no "{" is returned unchanged with no params.
        if (HRStringUtils.isEmpty(msgTemplate)) {
            return "";
        }

        String result = msgTemplate;
        String[] split = msgTemplate.split("\\{");
        if (split.length <= 1) {
            return result;
        }

        // Each piece after a "{", up to its "}", is a parameter name, and every {name} occurrence
        // becomes {i-1}. For "Hi {a} {a}", both occurrences become {0}; "a" is collected twice,
        // and the second copy is resolved but never used.
        for (int i = 1; i < split.length; i++) {
            String param = split[i];
            int closingIdx = param.indexOf('}');
            String paramName = param.substring(0, closingIdx);
            params.add(paramName);
            result = result.replace('{' + paramName + '}', "{" + (i - 1) + '}');
        }

        return result;
    }
}
