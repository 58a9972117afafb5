/*
 * Generic outcome of an operation: a status, a description code giving the reason, and optional
 * data of type T. Both codes start at -1 (unspecified), and the chained constructors fill in only
 * the values they are given. The copy constructor copies all three fields but shares the same data
 * object.
 */
package com.rallerex.dumptruck.app.commons;

public class Result<T> {
    public static final int STATUS_UNSPECIFIED = -1;
    public static final int STATUS_OK = 0;
    public static final int STATUS_FAIL = 1;

    public static final int DESCRIPTION_UNSPECIFIED = -1;
    public static final int DESCRIPTION_NETWORK_ERROR = 0;
    public static final int DESCRIPTION_SERVER_ERROR = 1;
    public static final int DESCRIPTION_AUTHORIZATION_ERROR = 2;
    public static final int DESCRIPTION_INTERNAL_ERROR = 3;
    public static final int DESCRIPTION_NOT_FOUND = 4;
    public static final int DESCRIPTION_NOT_FROM_SERVER = 5;
    public static final int DESCRIPTION_FROM_SERVER = 6;
    public static final int DESCRIPTION_NOT_ALLOWED = 7;
    public static final int DESCRIPTION_CONFLICT = 8;
    public static final int DESCRIPTION_OUTDATED = 9;
    public static final int DESCRIPTION_SERVER_OVERLOAD = 10;
    public static final int DESCRIPTION_COMPLEX_ERROR = 11;
    public static final int DESCRIPTION_PARSE_ERROR = 12;
    public static final int DESCRIPTION_CREDENTIALS_MISSING = 13;

    protected int status = STATUS_UNSPECIFIED;
    protected int description = DESCRIPTION_UNSPECIFIED;
    protected T data;

    public Result() {
    }

    public Result(int status) {
        this.status = status;
    }

    public Result(Result<T> result) {
        this(result.getStatus(), result.getDescription(), result.getData());
    }

    public Result(int status, T data) {
        this(status);

        this.data = data;
    }

    /**
     * For example, new Result<>(STATUS_FAIL, DESCRIPTION_NOT_FOUND, null) sets status 1,
     * description 4 and no data.
     */
    public Result(int status, int description, T data) {
        this(status, data);

        this.description = description;
    }

    /**
     * The codes are boxed as Integer here; passing null to setStatus or setDescription throws
     * NullPointerException when the value is unboxed into the int field.
     */
    public Integer getStatus() {
        return status;
    }

    public void setStatus(Integer status) {
        this.status = status;
    }

    public Integer getDescription() {
        return description;
    }

    public void setDescription(Integer description) {
        this.description = description;
    }

    public T getData() {
        return data;
    }

    public void setData(T data) {
        this.data = data;
    }
}
