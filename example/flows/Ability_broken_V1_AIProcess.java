/**
 * Example flow class named in the key_V1_AIProcess pattern its siblings share.
 */
public class Ability_broken_V1_AIProcess {
    does not compile
}
