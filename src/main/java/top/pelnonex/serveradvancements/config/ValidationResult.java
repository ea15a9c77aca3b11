package top.pelnonex.serveradvancements.config;

import java.util.List;

/** Errors make a load invalid; warnings are only reported. */
public record ValidationResult(List<String> errors, List<String> warnings) {
    public boolean valid() {
        return errors.isEmpty();
    }
}
