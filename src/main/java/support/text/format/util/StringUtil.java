package support.text.format.util;

public final class StringUtil {

    public static StringBuilder newBuilder(String start) {
        return new StringBuilder(start);
    }
}
