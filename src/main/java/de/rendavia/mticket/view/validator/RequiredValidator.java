/*
 * Passes only when the field is enabled and its value contains a character other than whitespace.
 */
package de.rendavia.mticket.view.validator;

import de.rendavia.mticket.view.LayoutBlockView;
import de.rendavia.mticket.view.viewtype2.ViewType;

import java.util.List;

/**
 * Validator to make sure that there is a value set.
 */
public class RequiredValidator extends ValidatorImpl {

    public RequiredValidator(String msg) {
        super(msg);
    }


    @Override
    public boolean onValidate(ViewType type, List<LayoutBlockView> blocks) {
        String string = getValue( type, blocks );
        // A disabled field fails even if it holds a value, and "  " fails because trim() leaves
        // length 0.
        return type.isEnabled() && (string != null && string.trim().length() > 0);
    }
}
