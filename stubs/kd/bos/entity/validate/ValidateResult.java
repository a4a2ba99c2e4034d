/*
 * Stand-in for the host platform's result of one validator: the errors that it gave.
 */
package kd.bos.entity.validate;

import java.util.ArrayList;
import java.util.List;

public class ValidateResult {

    private final List<String> allErrorInfo = new ArrayList<>();

    public List<String> getAllErrorInfo() {
        return allErrorInfo;
    }
}
