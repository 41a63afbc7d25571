package unnamed;

public final class EnumMemberNames {
    public static final MemberName VALUE_OF = new MemberName("valueOf");
    public static final MemberName VALUES = new MemberName("values");
    public static final MemberName ENTRIES = new MemberName("entries");

    private EnumMemberNames() {
    }
}
