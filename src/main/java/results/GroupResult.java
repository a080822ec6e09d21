package results;

import com.dw.dunacapture.commons.models.extractor.FieldResult;

import java.util.List;
import java.util.Map;

/**
 * The fields found in one block of a template group, keyed by field label.
 */
public class GroupResult {
    public Map<String, List<FieldResult>> fields;

    public GroupResult(Map<String, List<FieldResult>> fields) {
        this.fields = fields;
    }
}
