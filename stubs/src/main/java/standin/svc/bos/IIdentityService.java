// Stand-in internals: the bos service IIdentityService; checks mainland ID numbers ("CN01") in full.
package standin.svc.bos;

import java.time.DateTimeException;
import java.time.LocalDate;
import java.util.HashMap;
import java.util.Map;

public class IIdentityService {

    private static final int[] WEIGHTS = {7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2};
    private static final char[] CHECK = {'1', '0', 'X', '9', '8', '7', '6', '5', '4', '3', '2'};

    /**
     * {isSuccess, message}. "CN01": 17 digits, a real birth date not in the future, then the ISO 7064
     * MOD 11-2 check character. The stand-in knows no rule for other types and lets them pass.
     */
    public Map<String, Object> validIdentityCardNo(Long countryId, String typeNumber, String identityNo) {
        Map<String, Object> result = new HashMap<>();
        String error = "CN01".equals(typeNumber) ? checkMainland(identityNo) : null;
        result.put("isSuccess", error == null);
        result.put("message", error);
        return result;
    }

    private static String checkMainland(String no) {
        if (no == null || !no.matches("\\d{17}[0-9Xx]")) {
            return "not 17 digits and a check character";
        }
        try {
            LocalDate birth = LocalDate.of(Integer.parseInt(no.substring(6, 10)),
                    Integer.parseInt(no.substring(10, 12)), Integer.parseInt(no.substring(12, 14)));
            if (birth.isAfter(LocalDate.now()) || birth.getYear() < 1800) {
                return "birth date out of range";
            }
        } catch (DateTimeException e) {
            return "no such birth date";
        }
        int sum = 0;
        for (int i = 0; i < 17; i++) {
            sum += (no.charAt(i) - '0') * WEIGHTS[i];
        }
        return CHECK[sum % 11] == Character.toUpperCase(no.charAt(17)) ? null : "wrong check character";
    }
}
