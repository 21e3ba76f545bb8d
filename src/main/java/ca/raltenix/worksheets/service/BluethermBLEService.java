/*
 * Declares an interface with no members, so implementing it requires no methods.
 */
package ca.raltenix.worksheets.service;

public interface BluethermBLEService {

}
