/*
 * Empty marker interface extended by the repository and callback interfaces shown.
 */
package repository

interface Repository
