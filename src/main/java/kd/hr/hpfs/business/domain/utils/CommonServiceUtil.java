/*
 * Validates phone numbers and identity card numbers through platform services. Every failure
 * becomes false and is logged instead of thrown.
 */
package kd.hr.hpfs.business.domain.utils;

import java.util.List;
import java.util.Map;

import kd.bos.i18n.api.model.TelephoneParseResult;
import kd.bos.i18n.mservice.I18nServiceHelper;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;

public class CommonServiceUtil {

    private static final Log LOG = LogFactory.getLog(CommonServiceUtil.class);


    public static boolean validatePhone(String phone) {
        // Parsing comes first because its country list decides which formats the normalized number
        // is checked against. A failed parse stops here with false.
        TelephoneParseResult res = I18nServiceHelper.parseTelephone(phone);
        if (!res.isSuccess()) {
            LOG.warn("invoke I18nServiceHelper.parseTelephone failed , and errorMsg is {}", res.getErrorMsg());
            return false;
        }

        List<String> countryList = res.getCountryList();
        Map<String, String> result = I18nServiceHelper.verifyTelephoneNumberFormat(res.getTelephone(),
                countryList.toArray(new String[]{}));
        // Only a non-empty result whose code is the string "true" passes. Any other code, or an
        // empty map, gives false.
        return !HRObjectUtils.isEmpty(result) && HRStringUtils.equals(Boolean.TRUE.toString(), result.get("code"));
    }

    public static boolean validIdentityCardNo(Long countryId, String number, String identityNo) {
        try {
            @SuppressWarnings("unchecked")
            Map<String, Object> result = (Map<String, Object>) DispatchServiceHelper.invokeBOSService("bos", "IIdentityService", "validIdentityCardNo",
                    new Object[]{countryId, number, identityNo});

            // A missing isSuccess key, a null result or a failed remote call all end in the catch
            // below, so the method returns false rather than throwing.
            return Boolean.parseBoolean(result.get("isSuccess").toString());
        } catch (Exception e) {
            LOG.error("invoke IIdentityService.validIdentityCardNo failed!", e);
        }
        return false;
    }
}
