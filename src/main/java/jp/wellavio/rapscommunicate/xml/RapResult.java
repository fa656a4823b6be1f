/*
 * Declares an empty public class with no fields or methods.
 */
package jp.wellavio.rapscommunicate.xml;

public class RapResult {
}
