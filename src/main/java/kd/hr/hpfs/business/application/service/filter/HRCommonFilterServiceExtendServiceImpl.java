/*
 * Holds a fixed lookup from a form or list entity number to the set of field paths that the common
 * HR filter service treats as history fields, and hands it out through hisFieldsMap. The map is
 * filled once in the static initializer and never rebuilt, so every call returns the same map
 * instance. Many keys point at one shared set object. The transfer, dispatch, onboarding and quit
 * families each use one set across all of their bills and lists.
 */
package kd.hr.hpfs.business.application.service.filter;

import com.google.common.collect.Sets;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.sdk.hr.hpfs.business.internal.IHRCommonFilterService;

public class HRCommonFilterServiceExtendServiceImpl implements IHRCommonFilterService {

    /**
     * Keyed by entity number, with each value holding "field.id" style paths. Set objects are
     * shared between keys, so adding a path to a set through one key changes it for every key
     * bound to that set.
     */
    private static final Map<String, Set<String>> HIS_FIELDS_MAP;

    static {
        // This is only a capacity hint. The initializer puts 57 keys, and HashMap grows as needed
        // if more are added.
        Map<String, Set<String>> map = new HashMap<>(60);
        // 调动单据-静态查询字段过滤
        HashSet<String> transferBillFieldSet = Sets.newHashSet(
            "empmanageadminorg.id", "bb_a_manageadminorg.id", "bevaluationjob.id", "aevaluationjob.id",
            "aplancompany.id", "aplanorg.id", "aplanjob.id", "aplanposition.id",
            "acompany.id", "aorg.id", "aposition.id", "ajob.id",
            "bcompany.id", "bb_po_adminorg.id", "bb_po_position.id", "bb_po_job.id",
            "arealitycompany.id", "ba_po_adminorg.id", "ba_po_job.id", "ba_po_position.id");
        // The four transfer bills reuse one set instance rather than separate copies.
        map.put("hdm_transferinbill", transferBillFieldSet);
        map.put("hdm_transferoutbill", transferBillFieldSet);
        map.put("hdm_transferapply", transferBillFieldSet);
        map.put("hdm_mytransferbill", transferBillFieldSet);
        // The batch transfer set is the single-bill transfer set plus ba_a_manageadminorg.id. It
        // is built as its own set so that the extra path does not reach the four bills above.
        map.put("hdm_transferbatch", Sets.newHashSet(
            "ba_a_manageadminorg.id", "bb_a_manageadminorg.id", "empmanageadminorg.id", "bevaluationjob.id",
            "aevaluationjob.id", "aplancompany.id", "aplanorg.id", "aplanjob.id", "aplanposition.id",
            "acompany.id", "aorg.id", "aposition.id", "ajob.id", "bcompany.id",
            "bb_po_adminorg.id", "bb_po_position.id", "bb_po_job.id",
            "arealitycompany.id", "ba_po_adminorg.id", "ba_po_job.id", "ba_po_position.id"));
        // 外派单-静态查询字段过滤
        HashSet<String> dispatchFieldSet = Sets.newHashSet(
            "companyout.id", "deptout.id", "plancompanyin.id", "plandepin.id",
            "companyin.id", "deptin.id", "adminorgout.id", "adminorgin.id",
            "positionout.id", "planpositionin.id", "positionin.id",
            "planstandardposin.id", "standardposin.id", "standardposout.id",
            "jobin.id", "jobout.id", "planjob.id");
        // Outbound and inbound dispatch bills share one set of paired out/in organisation,
        // position and job paths.
        map.put("ham_dispatchout", dispatchFieldSet);
        map.put("ham_dispatchin", dispatchFieldSet);
        // 外派回岗单-静态查询字段过滤
        map.put("ham_dispback", Sets.newHashSet(
            "companyback.id", "deptback.id", "companyin.id", "deptin.id",
            "adminorgin.id", "adminorgin.id", "positionout.id",
            "adminorgback.id", "positionback.id", "positionin.id",
            "poststandardback.id", "poststandardin.id"));
        // 兼职申请单-静态查询字段过滤
        HashSet<String> partTimeFieldSet = Sets.newHashSet(
            "ba_po_job.id", "ba_po_position.id",
            "astdposition.id", "ba_po_adminorg.id", "acompany.id");
        map.put("hdm_parttimeapplybill", partTimeFieldSet);

        // 入职相关列表-静态查询字段过滤
        HashSet<String> onBrdFieldSet = Sets.newHashSet(
            "aadminorg.id", "acompany.id", "ajob.id", "aposition.id", "stdposition.id",
            "onbrdid.aadminorg.id", "onbrdid.acompany.id", "onbrdid.ajob.id", "onbrdid.aposition.id", "onbrdid.stdposition.id",
            "onboard.aadminorg.id", "onboard.acompany.id", "onboard.ajob.id", "onboard.aposition.id", "onboard.stdposition.id",
            "onbrd.aadminorg.id", "onbrd.acompany.id", "onbrd.ajob.id", "onbrd.aposition.id", "onbrd.stdposition.id",
            "ba_po_position.id", "ba_po_job.id", "ba_po_adminorg.id", "acompany.id",
            "onbrdid.ba_po_adminorg.id", "onbrd.ba_po_adminorg.id",
            "onbrd.ba_po_position.id", "onboard.ba_po_adminorg.id", "onboard.ba_po_position.id","onboard.ba_po_job.id");
        // The onboarding set lists each path bare and again under the onbrdid., onboard. and
        // onbrd. prefixes, so one set serves lists that reach the same fields directly or through
        // any of those reference fields. It is bound to all the onboarding, reservation, check-in,
        // collection, acceptance and collaboration lists below.
        map.put("hom_personallonbrd", onBrdFieldSet);
        map.put("hom_personwaitstart", onBrdFieldSet);
        map.put("hom_personwaitonbrd", onBrdFieldSet);
        map.put("hom_personhasonbrd", onBrdFieldSet);
        map.put("hom_personbreakuponbrd", onBrdFieldSet);
        map.put("hom_onbrdpersoninfo", onBrdFieldSet);

        // 预约信息列表相关
        map.put("hom_allreservation", onBrdFieldSet);
        map.put("hom_waitreservation", onBrdFieldSet);
        map.put("hom_reservationhrconfirm", onBrdFieldSet);
        map.put("hom_hasreservation", onBrdFieldSet);
        map.put("hom_breakupreservation", onBrdFieldSet);
        // 报到信息列表相关
        map.put("hom_allcheckin", onBrdFieldSet);
        map.put("hom_waitcheckin", onBrdFieldSet);
        map.put("hom_waitconfirm", onBrdFieldSet);
        map.put("hom_exceptioncheckin", onBrdFieldSet);
        map.put("hom_hascheckin", onBrdFieldSet);
        map.put("hom_breakupcheckin", onBrdFieldSet);
        map.put("hom_onbrdinvite", onBrdFieldSet);
        map.put("hom_collectmanageall", onBrdFieldSet);
        map.put("hom_collectmanagesub", onBrdFieldSet);
        map.put("hom_collectmanagefin", onBrdFieldSet);
        map.put("hom_collectmanageterm", onBrdFieldSet);
        map.put("hom_collectapproveall", onBrdFieldSet);
        map.put("hom_collectapproveing", onBrdFieldSet);
        map.put("hom_collectapprovereject", onBrdFieldSet);
        map.put("hom_collectapprovepass", onBrdFieldSet);
        map.put("hom_collectapprovefail", onBrdFieldSet);
        map.put("hom_collectapproveremit", onBrdFieldSet);
        map.put("hom_collectapproveterm", onBrdFieldSet);
        map.put("hom_acceptmanageall", onBrdFieldSet);
        map.put("hom_acceptmanageing", onBrdFieldSet);
        map.put("hom_acceptmanagepass", onBrdFieldSet);
        map.put("hom_acceptmanageunpass", onBrdFieldSet);
        map.put("hom_acceptmanagebreakup", onBrdFieldSet);

        // 协作任务相关过滤
        map.put("hom_activecompleted_l", onBrdFieldSet);
        map.put("hom_activeall_layout", onBrdFieldSet);
        map.put("hom_activeterminated_l", onBrdFieldSet);
        map.put("hom_activehandling_l", onBrdFieldSet);
        map.put("hom_collaborationstop_lay", onBrdFieldSet);
        map.put("hom_collaborationdone_lay", onBrdFieldSet);
        map.put("hom_collaborationing_lay", onBrdFieldSet);
        map.put("hom_collaborationall_lay", onBrdFieldSet);
        // 离职相关单据-人员信息字段
        HashSet<String> quitFieldSet = Sets.newHashSet(
            "cmphis.id", "bb_po_adminorg.id", "bb_po_position.id", "jobhis.id", "dephis.id", "empmanageadminorg.id");
        // Quit handling, interview and cooperation bills all share the quit set.
        map.put("htm_quithandle", quitFieldSet);
        map.put("htm_quitapply", quitFieldSet);
        map.put("htm_interviewhandle", quitFieldSet);
        map.put("htm_interviewmanage", quitFieldSet);
        map.put("htm_coophandle", quitFieldSet);
        map.put("htm_coopmanage", quitFieldSet);
        // The field is assigned only after every put has finished, so normal class initialisation
        // never exposes a half-filled map.
        HIS_FIELDS_MAP = map;
    }

    /**
     * Returns the shared static map itself rather than a copy, so every caller sees and can affect
     * the same instance.
     */
    @Override
    public Map<String, Set<String>> hisFieldsMap() {
        return HIS_FIELDS_MAP;
    }
}
