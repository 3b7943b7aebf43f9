package sk.dorvedor.slideshow.config.model;

import java.util.List;

import org.simpleframework.xml.ElementList;

/** Section {@code <fileDatas>} with {@code <fileData>} entries. */
public class FileDatasType {
    @ElementList(inline = true, required = false, entry = "fileData") private List<FileDataType> fileData;

    public List<FileDataType> getFileData() { return fileData; }
}
