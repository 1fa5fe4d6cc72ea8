// Stand-in of the platform class kd.bos.i18n.mservice.I18nServiceHelper: telephone parsing and format check, handed on to libphonenumber.
package kd.bos.i18n.mservice;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber.PhoneNumber;

import kd.bos.i18n.api.model.TelephoneParseResult;

public class I18nServiceHelper {

    /** A number without a "+" country code is read as a mainland number (the stand-in's home region). */
    private static final String DEFAULT_REGION = "CN";

    /** The number in E.164 form and the regions of its country code; a failed parse gives the parser's message. */
    public static TelephoneParseResult parseTelephone(String phone) {
        PhoneNumberUtil util = PhoneNumberUtil.getInstance();
        try {
            PhoneNumber number = util.parse(phone, DEFAULT_REGION);
            return new TelephoneParseResult(true, null, util.format(number, PhoneNumberUtil.PhoneNumberFormat.E164),
                    new ArrayList<>(util.getRegionCodesForCountryCode(number.getCountryCode())));
        } catch (NumberParseException e) {
            return new TelephoneParseResult(false, e.getMessage(), null, null);
        }
    }

    /** {code: "true"} when the number is a valid number of one of the regions, else {code: "false"}. */
    public static Map<String, String> verifyTelephoneNumberFormat(String telephone, String[] countries) {
        PhoneNumberUtil util = PhoneNumberUtil.getInstance();
        boolean valid = false;
        try {
            PhoneNumber number = util.parse(telephone, DEFAULT_REGION);
            for (String country : countries) {
                valid |= util.isValidNumberForRegion(number, country);
            }
        } catch (NumberParseException e) {
            valid = false;
        }
        Map<String, String> result = new HashMap<>();
        result.put("code", String.valueOf(valid));
        return result;
    }
}
