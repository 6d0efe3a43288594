/*
 * Lets platform code name SpeechPlugin as SpeechHandler.
 */
package platform

typealias SpeechHandler = speech.SpeechPlugin
