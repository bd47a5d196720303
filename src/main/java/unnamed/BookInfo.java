/*
 * A plain holder of one library book's fields, with no behavior.
 */
package unnamed;

public class BookInfo {
    public int id;
    public String title;
    public String fileUrl;
    public String fileName;
    public String tp;
    public String coverUrl;
}
