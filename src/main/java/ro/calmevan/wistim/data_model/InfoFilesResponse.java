/*
 * Wraps lists of info files and their categories; files() reads the first list, and files(list)
 * sets it fluently.
 */
package ro.calmevan.wistim.data_model;

import java.util.List;

public class InfoFilesResponse {
    public List<InfoFile> files;
    public List<InfoFileCategory> categories;

    public List<InfoFile> files() {
        return files;
    }

    public InfoFilesResponse files(List<InfoFile> files) {
        this.files = files;
        return this;
    }
}
