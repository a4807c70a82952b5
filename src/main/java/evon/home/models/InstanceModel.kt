/*
 * Holds one instance's ID, class name, name and group as read-only strings.
 */
package evon.home.models

class InstanceModel(val ID: String, val ClassName: String, val Name: String, val Group: String){}
