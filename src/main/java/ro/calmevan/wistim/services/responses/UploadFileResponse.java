/*
 * Holds the server's reply to a file upload: a nested UploadResult, an integer error flag read as
 * a boolean, and an error message. UploadResult takes its server id and image path from JSON and
 * derives the profile id and file name from that path by splitting on slashes, unless they were
 * set directly.
 */
package ro.calmevan.wistim.services.responses;

import com.google.gson.annotations.SerializedName;

public class UploadFileResponse {
    @SerializedName("data")
    private UploadResult uploadResult;

    @SerializedName("errors")
    private int hasErrors;

    @SerializedName("error_msg")
    private String errorMessage = "";

    public UploadResult getUploadResult() {
        return uploadResult;
    }

    /**
     * Any non-zero value counts as an error, negatives included; a missing key leaves 0, meaning
     * no error.
     */
    public boolean hasErrors() {
        return hasErrors != 0;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrors(int errors) {
        hasErrors = errors;
    }

    public int getErrors() {
        return hasErrors;
    }

    /**
     * Static, so Gson builds it through its constructor and the field defaults ("" for the paths)
     * hold; localId, profileId and fileName are not mapped from JSON and are derived or set
     * locally.
     */
    public static class UploadResult {
        private long localId;

        @SerializedName("id")
        private long serverId;

        @SerializedName("image")
        private String filePath = "";

        private long profileId = 0;
        private String fileName= "";

        public long getLocalId() {
            return localId;
        }

        public long getServerId() {
            return serverId;
        }

        public String getFilePath() {
            return filePath;
        }

        public long getProfileId() {
            // Zero means not yet derived: the path is split on "/" and element 2 parsed, so
            // "a/b/42/x.jpg" gives ["a","b","42","x.jpg"] and 42. Fewer than three parts throws
            // ArrayIndexOutOfBoundsException; a non-numeric part throws NumberFormatException.
            if (profileId == 0) {
                profileId = Long.parseLong(filePath.split("/")[2]);
            }
            return profileId;
        }

        public String getFileName() {
            // Empty means not yet derived: element 3 of the same split, "x.jpg" in the example
            // above. If that element is itself empty, the split repeats on the next call.
            if (fileName.isEmpty()) {
                fileName = filePath.split("/")[3];
            }
            return fileName;
        }

        public void setLocalId(long localId) {
            this.localId = localId;
        }

        public void setServerId(long serverId) {
            this.serverId = serverId;
        }

        public void setFilePath(String filePath) {
            this.filePath = filePath;
        }

        /**
         * A non-zero value set here is returned as is and skips derivation from the path; setting
         * 0 turns derivation back on.
         */
        public void setProfileId(long profileId) {
            this.profileId = profileId;
        }

        public void setFileName(String fileName) {
            this.fileName = fileName;
        }
    }
}
