package convert;

import spec.FieldSpec;

/**
 * Conversion of a legacy field spec, called by TemplateExtractor's legacy branch.
 */
public final class FieldProcessor {
    public static void process(FieldSpec spec) {
    }
}
