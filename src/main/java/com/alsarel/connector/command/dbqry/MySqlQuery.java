/*
 * Inherits every behaviour of DefaultDatabaseQuery unchanged and declares no members of its own.
 */
package com.alsarel.connector.command.dbqry;

public class MySqlQuery extends DefaultDatabaseQuery {
	
}
