/*
 * Adds a free-text description to an InfoChild. Subclasses such as BackendInfoChild fill it in
 * init, and setDescription lets callers overwrite it. Each constructor passes its arguments
 * unchanged to InfoChild's matching constructor.
 */
package de.rendavia.mticket.information.child;

public abstract class InfoChildWithDescription extends InfoChild {

    /**
     * Stays null until a subclass or setDescription assigns it.
     */
    protected String description;

    public InfoChildWithDescription(int name) {
        super(name);
    }

    public InfoChildWithDescription(int name, int res) {
        super(name, res);
    }

    public InfoChildWithDescription(int name, boolean requiresLogin) {
        super(name, requiresLogin);
    }

    public InfoChildWithDescription(int name, int icon, boolean requiresLogin) {
        super(name, icon, requiresLogin);
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getDescription() {
        return description;
    }
}
