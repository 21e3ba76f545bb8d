/*
 * Contract for storing and reading one XML configuration document.
 */
package ca.raltenix.worksheets.dao;

public interface ConfigurationDao {

	Long save(String xml);

	String fetch();
	
}
