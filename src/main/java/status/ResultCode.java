package status;

/**
 * How a plugin search ended.
 */
public enum ResultCode
{
    SUCCESS,
    USER_CANCELLED,
    ADAPTER_NOT_DETECTED,
    DEPENDENCY_NOT_INSTALLED,
    SEARCH_TIMEOUT
}
