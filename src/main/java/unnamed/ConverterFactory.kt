/*
 * Built from Settings; the class declares no members.
 */
package unnamed

class ConverterFactory(format: Settings)
