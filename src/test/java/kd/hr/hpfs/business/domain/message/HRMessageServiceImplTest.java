/*
 * Drives HRMessageServiceImpl against seeded channels, templates, employees, persons and user
 * links, and reads what reached the message centre from the recorded message sent events. A send
 * looks up the template by number and collects receivers from user ids and employee links. It
 * fills placeholders from the business record of the template's entity and from the caller's
 * params, then hands the message to the centre. A failure comes back as an unsuccessful result
 * carrying a message. The tests also cover batch and async sends, rule-based template choice, link
 * shortening, and retract and delete.
 */
package kd.hr.hpfs.business.domain.message;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.threads.ThreadPools;
import kd.sdk.hr.hpfs.business.message.HRMessageRequest;
import kd.sdk.hr.hpfs.business.message.HRMessageResult;
import kd.sdk.hr.hpfs.business.message.extpoint.HRMessageBeforeSendEventArgs;
import kd.sdk.hr.hpfs.business.message.extpoint.IHRMessageExtPlugin;
import standin.Host;
import standin.Recorder;
import standin.Store;

class HRMessageServiceImplTest {

    /**
     * Channel sms2 is of category newshortMsg, so its template carries an SMS template code and
     * variables in place of an email title and body. Template plain has no msgentity and therefore
     * no business record. The JSON uses single quotes, which fastjson accepts.
     */
    private static final String TEMPLATES = "'msg_channel': [{'number': 'email', 'category': 'email'},"
            + " {'number': 'sms2', 'category': 'newshortMsg'}],"
            + "'msg_template': ["
            + "{'number': 'welcome', 'name': 'Welcome', 'msgchannel': 'email', 'msgtype': 'notice', 'msgentity': 'hrpi_employee',"
            + " 'msgtemplate': '{\"emailTitle\": \"Welcome {model.number}\", \"body\": {\"emailContent\": \"Dear {model.person.name}, code {code}.\"}}'},"
            + "{'number': 'sms', 'name': 'Sms', 'msgchannel': 'sms2', 'msgentity': 'hrpi_employee',"
            + " 'msgtemplate': '{\"smstpl\": \"S1\", \"title\": \"Hello\", \"msgcontent\": \"Hi ${who} from ${org}\", \"variableSetting\": ["
            + "{\"smstplvariablename\": \"who\", \"smstplvariablevalue\": \"{model.person.name}\"},"
            + "{\"smstplvariablename\": \"org\", \"smstplvariablevalue\": \"HR\"}]}'},"
            + "{'number': 'plain', 'name': 'Plain', 'msgchannel': 'email', 'msgtemplate': '{\"content\": \"Hi {name}, code {model.code}\"}'}]";

    private final HRMessageServiceImpl service = new HRMessageServiceImpl();

    /** Cancels every send. */
    public static class CancelPlugin implements IHRMessageExtPlugin {
        @Override
        public void beforeSend(HRMessageBeforeSendEventArgs args) {
            args.setCancel(true);
        }
    }

    @BeforeEach
    void seed() {
        Store.reset();
        // Employee 101 links to person Ann Lee and to user 11. Employee 102 has no person, a
        // disabled link to user 12 and an enabled link to user 13.
        Host.seed(JSON.parseObject("{" + TEMPLATES + ","
                + "'hrpi_person': [{'id': 201, 'name': 'Ann Lee'}],"
                + "'hrpi_employee': [{'id': 101, 'number': 'E101', 'person': 201}, {'id': 102, 'number': 'E102'}],"
                + "'hrpi_personuserrel': [{'employee': 101, 'user': 11, 'enable': '1'},"
                + " {'employee': 102, 'user': 12, 'enable': '0'}, {'employee': 102, 'user': 13, 'enable': '1'}]}"));
    }

    private static HRMessageRequest request(String json) {
        return JSON.parseObject(json, HRMessageRequest.class);
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> sent(int index) {
        return (Map<String, Object>) Recorder.of("message sent").get(index);
    }

    @Test
    void sendFillsTemplateFromRecordAndParamsAndKeepsWhiteListedReceivers() {
        // The whitelist is switched on and allows only users 5, 11 and 13.
        Host.seed(JSON.parseObject("{'hpfs_devconfig': [{'businesskey': 'sms_whitelist_enable', 'businessvalue': 'TRUE'},"
                + " {'businesskey': 'sms_whitelist_str', 'businessvalue': '5,11,13'}]}"));
        HRMessageResult result = service.send(request("{'appId': 'hpfs', 'templateNumber': 'welcome', 'bizDataId': 101,"
                + " 'receiverUserIds': [5, 99], 'receiverEmployeeIds': [101, 102], 'templateParams': {'code': 'X-7'}}"));

        assertTrue(result.isSuccess());
        Map<String, Object> message = sent(0);
        // Users 5 and 99 are given directly, and 11 and 13 come from the enabled employee links.
        // The whitelist drops 99, leaving 5, 11, 13.
        assertEquals(Arrays.asList(5L, 11L, 13L), message.get("to"));
        // Placeholders resolve against employee 101: model.number gives E101, and
        // model.person.name follows the person link. code comes from templateParams, and the tag
        // is the template's name.
        assertEquals("Welcome E101", message.get("title"));
        assertEquals("Dear Ann Lee, code X-7.", message.get("content"));
        assertEquals("hrpi_employee", message.get("entity"));
        assertEquals("Welcome", message.get("tag"));
    }

    @Test
    void shortMessageChannelSendsTemplateVariables() {
        assertTrue(service.send(request("{'templateNumber': 'sms', 'bizDataId': 101, 'receiverEmployeeIds': [101]}")).isSuccess());

        Map<String, Object> message = sent(0);
        assertEquals("S1", message.get("smsTemplate"));
        // Each variable value is filled first and then substituted into the ${...} slots of
        // msgcontent, giving Hi Ann Lee from HR. No whitelist is seeded, so user 11 is kept.
        assertEquals(Map.of("who", "Ann Lee", "org", "HR"), message.get("smsVariables"));
        assertEquals("Hi Ann Lee from HR", message.get("content"));
        assertEquals(Collections.singletonList(11L), message.get("to"));
    }

    @Test
    void templateWithoutBusinessEntityUsesCallerParams() {
        HRMessageResult result = service.send(request("{'templateNumber': 'plain', 'receiverUserIds': [5],"
                + " 'templateParams': {'name': 'Ann', 'code': 'X-7'}}"));

        // With no business entity, both {name} and {model.code} are read from templateParams. The
        // title falls back to the template name Plain.
        assertTrue(result.isSuccess(), result.getErrorMsg());
        assertEquals("Hi Ann, code X-7", sent(0).get("content"));
        assertEquals("Plain", sent(0).get("title"));

        // The doubled backslash reaches fastjson as an escaped quote, so the stored content holds
        // an apostrophe that must come through unchanged.
        Host.seed(JSON.parseObject("{'msg_template': [{'number': 'quote', 'name': 'Quote', 'msgchannel': 'email',"
                + " 'msgtemplate': '{\"content\": \"Ann\\'s code {code}\"}'}]}"));
        service.send(request("{'templateNumber': 'quote', 'receiverUserIds': [5], 'templateParams': {'code': 'X-7'}}"));
        assertEquals("Ann's code X-7", sent(0).get("content"));
    }

    @Test
    void sendFailsOrStopsBeforeTheMessageCentre() {
        // A missing template number, an unknown template and no receivers each fail without
        // sending. The first two error messages are checked word for word.
        HRMessageResult noNumber = service.send(request("{'receiverUserIds': [5]}"));
        HRMessageResult unknown = service.send(request("{'templateNumber': 'nope', 'receiverUserIds': [5]}"));
        HRMessageResult noReceiver = service.send(request("{'templateNumber': 'plain'}"));
        assertFalse(noNumber.isSuccess());
        assertEquals("消息模板编码为空", noNumber.getErrorMsg());
        assertFalse(unknown.isSuccess());
        assertEquals("消息模板不存在：nope", unknown.getErrorMsg());
        assertFalse(noReceiver.isSuccess());

        // Registers CancelPlugin for the message extension point. A cancelled send still reports
        // success, but nothing is recorded as sent.
        Host.seed(JSON.parseObject("{'standin_extplugin': [{'extpoint': 'kd.sdk.hr.hpfs.business.message.extpoint.IHRMessageExtPlugin',"
                + " 'pluginclass': '" + CancelPlugin.class.getName() + "', 'enable': '1'}]}"));
        assertTrue(service.send(request("{'templateNumber': 'plain', 'receiverUserIds': [5]}")).isSuccess());
        assertTrue(Recorder.of("message sent").isEmpty());
    }

    @Test
    void batchSendGivesOneResultPerBusinessIdAndSendsAsyncOnThePool() throws InterruptedException {
        List<HRMessageRequest> requests = Arrays.asList(
                request("{'templateNumber': 'welcome', 'bizDataId': 101, 'receiverUserIds': [5]}"),
                request("{'templateNumber': 'plain', 'bizDataId': 102, 'async': true, 'receiverUserIds': [6], 'templateParams': {'name': 'Bo'}}"),
                request("{'templateNumber': 'nope', 'bizDataId': 103, 'receiverUserIds': [7]}"));

        // Results are keyed by bizDataId in request order. The unknown template of 103 fails only
        // its own entry and does not stop the others.
        Map<Long, HRMessageResult> results = service.batchSend(requests);
        // Request 102 is async and runs on the thread pool, so the test waits for the pool before
        // counting sends.
        ThreadPools.awaitAll();

        assertEquals(Arrays.asList(101L, 102L, 103L), List.copyOf(results.keySet()));
        assertTrue(results.get(101L).isSuccess());
        assertTrue(results.get(102L).isSuccess());
        assertFalse(results.get(103L).isSuccess());
        assertEquals(2, Recorder.of("message sent").size());
        // The async plain send has no code param, so {model.code} becomes empty, leaving Hi Bo,
        // code with a trailing space.
        assertTrue(Recorder.of("message sent").stream().anyMatch(m -> "Hi Bo, code ".equals(((Map<?, ?>) m).get("content"))));
    }

    @Test
    void resolveTemplateNumberTakesFirstMatchingRuleElseDefault() {
        // Two rules exist for scene onb of app hom. Rule seq 1 matches when kind is invite, and
        // rule seq 2 is the default.
        Host.seed(JSON.parseObject("{'brm_scenerule': ["
                + "{'bizapp': 'hom', 'scene': 'onb', 'seq': 1, 'condition': '{\"kind\": \"invite\"}', 'result': 'welcome'},"
                + "{'bizapp': 'hom', 'scene': 'onb', 'seq': 2, 'isdefault': true, 'result': 'plain'}]}"));

        assertEquals("welcome", service.resolveTemplateNumber("hom", "onb", "BU1", Map.of("kind", "invite")));
        assertEquals("plain", service.resolveTemplateNumber("hom", "onb", "BU1", Map.of()));
        assertNull(service.resolveTemplateNumber("hom", "", "BU1", Map.of()));
        assertNull(service.resolveTemplateNumber("hom", "other", "BU1", Map.of()));

        // With a scene set, the rule result replaces the given templateNumber. No kind param is
        // given, so the default plain is chosen and the content reads Hi Cy, code and not the
        // welcome text.
        service.send(request("{'appId': 'hom', 'ruleEngineSceneNumber': 'onb', 'buNumber': 'BU1', 'templateNumber': 'welcome',"
                + " 'receiverUserIds': [5], 'templateParams': {'name': 'Cy'}}"));
        assertEquals("Hi Cy, code ", sent(0).get("content"));
    }

    @Test
    void onboardingBillLinkIsShortenedAndRebased() {
        // The bill's url points at a local host. The context URL in hpfs_devconfig supplies the
        // host that the short link is rebased onto.
        Host.seed(JSON.parseObject("{'hcf_candidate': [{'id': 301, 'name': 'Cara'}],"
                + "'hom_onbrdbilltpl': [{'id': 401, 'url': 'http://localhost:8080/hr/m/onbrd?id=401', 'candidate': 301}],"
                + "'hpfs_devconfig': [{'businesskey': 'hrmobforce.domain.contextUrl', 'businessvalue': 'https://m.example.com/hr'}],"
                + "'msg_template': [{'number': 'invite', 'msgchannel': 'email', 'msgentity': 'hom_onbrdbilltpl',"
                + " 'msgtemplate': '{\"title\": \"Welcome {model.candidate.name}\", \"content\": \"Open {model.url}\"}'}]}"));

        assertTrue(service.send(request("{'templateNumber': 'invite', 'bizDataId': 401, 'receiverUserIds': [5]}")).isSuccess());

        String content = (String) sent(0).get("content");
        // The link becomes the context host, then /s/, then an eight-character code. The /hr path
        // of the context URL is not kept.
        assertTrue(content.matches("Open https://m\\.example\\.com/s/\\w{8}"), content);
        assertEquals("Welcome Cara", sent(0).get("title"));
        // The same short link is also passed as the mc_url param. substring(5) drops the leading
        // Open and the space after it.
        assertEquals(content.substring(5), ((Map<?, ?>) sent(0).get("params")).get("mc_url"));
    }

    @Test
    void retractAndDeleteActOnASentMessage() {
        service.send(request("{'templateNumber': 'plain', 'receiverUserIds': [5]}"));
        Long id = (Long) sent(0).get("id");

        // Retracting twice: the first call is done, and the second finds the message already
        // retracted and is not done.
        service.retractMessage(id);
        service.retractMessage(id);
        service.deleteMessage(id);
        // Deleting works on a retracted message, whose state before is recorded as retracted.
        // Deleting an unknown id is not done.
        service.deleteMessage(99L);

        List<Object> retracted = Recorder.of("message retracted");
        List<Object> deleted = Recorder.of("message deleted");
        assertEquals(true, ((Map<?, ?>) retracted.get(0)).get("done"));
        assertEquals(false, ((Map<?, ?>) retracted.get(1)).get("done"));
        assertEquals("retracted", ((Map<?, ?>) deleted.get(0)).get("before"));
        assertEquals(true, ((Map<?, ?>) deleted.get(0)).get("done"));
        assertEquals(false, ((Map<?, ?>) deleted.get(1)).get("done"));
    }
}
