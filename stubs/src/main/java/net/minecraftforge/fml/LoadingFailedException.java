// Stand-in for Forge's LoadingFailedException: the errors that stopped mod loading.
package net.minecraftforge.fml;

import java.util.List;

public class LoadingFailedException extends RuntimeException {
    private final List<? extends Throwable> errors;

    /**
     * Takes any Throwable; Forge's class takes only ModLoadingException errors.
     */
    public LoadingFailedException(List<? extends Throwable> errors) {
        super("Loading errors encountered: " + errors.stream().map(Throwable::getMessage).toList());
        this.errors = List.copyOf(errors);
        errors.forEach(this::addSuppressed);
    }

    public List<? extends Throwable> getErrors() {
        return errors;
    }
}
