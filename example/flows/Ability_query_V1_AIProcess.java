/**
 * Example flow supplying its label upper-cased through Commons Lang StringUtils.
 */
public class Ability_query_V1_AIProcess implements java.util.function.Supplier<String> {
    public String get() {
        return org.apache.commons.lang.StringUtils.upperCase("query V1");
    }
}
