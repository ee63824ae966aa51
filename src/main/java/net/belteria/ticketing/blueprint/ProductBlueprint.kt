package net.belteria.ticketing.blueprint

/**
 * What every product blueprint names: its EFA id, its name and its descriptions by language.
 */
abstract class ProductBlueprint {
    abstract var efaId: String?
    abstract var name: String?
    abstract var description: Map<String, String>?
    abstract var shortDescription: Map<String, String>?
}
