package unnamed;

import java.util.regex.Matcher;

public final class MatcherGroupList extends BaseList {
   public final MatchResultHolder matchResult;

   public MatcherGroupList(MatchResultHolder matchResult) {
      super(0);
      this.matchResult = matchResult;
   }

   @Override
   public final boolean contains(Object value) {
      return !(value instanceof String) ? false : super.contains((String) value);
   }

   @Override
   public final int getSize() {
      return ((Matcher) this.matchResult.matcher).groupCount() + 1;
   }

   @Override
   public final Object get(int groupIndex) {
      String group = ((Matcher) this.matchResult.matcher).group(groupIndex);
      return group != null ? group : "";
   }

   @Override
   public final int indexOf(Object value) {
      return !(value instanceof String) ? -1 : super.indexOf((String) value);
   }

   @Override
   public final int lastIndexOf(Object value) {
      return !(value instanceof String) ? -1 : super.lastIndexOf((String) value);
   }
}
