/*
 * Holds three separate MemberName instances named after the enum members valueOf, values and
 * entries.
 */
package unnamed;

public final class EnumMemberNames {
    public static final MemberName VALUE_OF = new MemberName();
    public static final MemberName VALUES = new MemberName();
    public static final MemberName ENTRIES = new MemberName();
}
