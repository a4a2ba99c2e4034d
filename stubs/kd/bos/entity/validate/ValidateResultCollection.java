/*
 * Stand-in for the host platform's results of the validators that have run in one operation.
 */
package kd.bos.entity.validate;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

public class ValidateResultCollection extends ArrayList<ValidateResult> {

    /** The results that hold an error. */
    public List<ValidateResult> getValidateErrors() {
        return stream().filter(result -> !result.getAllErrorInfo().isEmpty()).collect(Collectors.toList());
    }
}
