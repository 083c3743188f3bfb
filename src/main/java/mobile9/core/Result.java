/*
 * Carries either data on success or an Error, optionally with a backend-supplied message that
 * overrides the error's own text.
 */
package mobile9.core;

public class Result {
    public Object data;
    public Error error;
    private String message;

    public Result(Object data) {
        this.data = data;
    }

    public Result(Error error) {
        this.error = error;
    }

    public Result(Error error, String message) {
        this.error = error;
        this.message = message;
    }

    public boolean isSuccess() {
        return error == null;
    }

    /**
     * Only for failed results: on success both message and error are null and this throws.
     */
    public String getMessage() {
        return message != null ? message : error.getMessage();
    }
}
