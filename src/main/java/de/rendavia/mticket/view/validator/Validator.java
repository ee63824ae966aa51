package de.rendavia.mticket.view.validator;

import de.rendavia.mticket.view.LayoutBlockView;
import de.rendavia.mticket.view.viewtype2.ViewType;

import java.util.List;

/**
 * A validator interface to make sure, the input at a LayoutBlockView
 * is correct.
 *
 */
public interface Validator {

    /**
     * Validates everything
     * @param viewType the ViewType to validate
     * @param blocks must be all blocks of the active FragmentWithValidators
     * @return true on success, false if validation fails.
     */
    boolean isValid(ViewType viewType, List<LayoutBlockView> blocks);

    /**
     * Return an error message.
     */
    String getErrorMessage();

    /**
     * @return true if the last call of {@link #isValid(ViewType, List)} failed
     */
    boolean hasError();
    /**
     * Clears the error state, so hasError() is false until a later isValid call fails.
     */
    void reset();
}
