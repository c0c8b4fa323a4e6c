/**
 * Example flow whose toString gives its name and version label.
 */
public class Ability_rule_sec_V1_AIProcess {
    public String toString() {
        return "rule_sec V1";
    }
}
