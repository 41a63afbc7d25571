/*
 * Presents a regex match's capture groups as a read-only list of strings, read live from the
 * shared matcher.
 */
package unnamed;

public final class MatcherGroupList extends BaseList {
   public final MatchResultHolder matchResult;

   public MatcherGroupList(MatchResultHolder matchResult) {
      super(0);
      this.matchResult = matchResult;
   }

   @Override
   public final boolean contains(Object value) {
      // Non-strings can never be elements, so the inherited search is skipped for them.
      return !(value instanceof String) ? false : super.contains(value);
   }

   @Override
   public final int getSize() {
      // Group 0 is the whole match, so a pattern with two groups yields a size of 3.
      return this.matchResult.matcher.groupCount() + 1;
   }

   @Override
   public final Object get(int groupIndex) {
      String group = this.matchResult.matcher.group(groupIndex);
      // A group that took no part in the match yields an empty string rather than null.
      return group != null ? group : "";
   }

   @Override
   public final int indexOf(Object value) {
      return !(value instanceof String) ? -1 : super.indexOf(value);
   }

   @Override
   public final int lastIndexOf(Object value) {
      return !(value instanceof String) ? -1 : super.lastIndexOf(value);
   }
}
