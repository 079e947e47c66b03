package oracle.goldengate.handler.filewriter;

/**
 * Stand-in for the host's finalize actions on data files.
 */
public enum FWFinalizeAction {
    ACTION_NONE("none"),
    ACTION_DELETE("delete"),
    ACTION_MOVE("move"),
    ACTION_RENAME("rename"),
    ACTION_MOVE_RENAME("move-rename");

    private final String name;

    FWFinalizeAction(String name) {
        this.name = name;
    }

    /**
     * True when the action's name equals the given one, ignoring case; false for null.
     */
    public boolean compareAction(String action) {
        return name.equalsIgnoreCase(action);
    }
}
