package unnamed;

/**
 * Implementations receive each ActionEvent through handle; there is no default behaviour.
 */
public abstract class ActionHandler2 {
    public abstract void handle(ActionEvent event);
}
