/*
 * Contract for supplying the list of options for single-choice views.
 */
package de.rendavia.mticket.view.fieldtype;

import de.rendavia.mticket.view.viewtype2.content.Choice;

import java.util.List;

public interface SingleChoiceLabeler {

    public abstract List<Choice> getSingleChoices();
}
