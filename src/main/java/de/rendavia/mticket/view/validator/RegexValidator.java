/*
 * Passes when the whole field value matches the configured pattern, and a null value fails.
 */
package de.rendavia.mticket.view.validator;

import de.rendavia.mticket.view.LayoutBlockView;
import de.rendavia.mticket.view.viewtype2.ViewType;

import java.util.List;
import java.util.regex.Pattern;

/**
 * Validates against a regular expression
 */
public class RegexValidator extends ValidatorImpl {

    Pattern mPattern;

    public RegexValidator(final String msg, final Pattern pattern) {
        super(msg);
        mPattern = pattern;
    }

    @Override
    public boolean onValidate(ViewType type, List<LayoutBlockView> blocks) {
        String value = getValue(type, blocks);
        // matches() needs the entire string to match, so the pattern "\d" rejects "a1" even though
        // find() would succeed.
        return value != null && mPattern.matcher(value).matches();
    }
}
