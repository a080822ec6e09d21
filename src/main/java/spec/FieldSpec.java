package spec;

/**
 * A field of the legacy template format (a JSON array of fields), read by TemplateExtractor only
 * to reach its legacy branch.
 */
public class FieldSpec {
}
