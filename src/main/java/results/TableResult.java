package results;

/**
 * The result of a template table (Table.execute).
 */
public class TableResult {
}
