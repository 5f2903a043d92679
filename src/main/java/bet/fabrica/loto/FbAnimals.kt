package bet.fabrica.loto

const val FB_ANIMAL_ALL = "all"

val FB_ANIMAL_NAMES = listOf(
    "Avestruz", "Águia", "Burro", "Borboleta", "Cachorro", "Cabra",
    "Carneiro", "Camelo", "Cobra", "Coelho", "Cavalo", "Elefante",
    "Galo", "Gato", "Jacaré", "Leão", "Macaco", "Porco", "Pavão",
    "Peru", "Touro", "Tigre", "Urso", "Veado", "Vaca"
)

// Cada bicho recebe 4 dezenas consecutivas; a ultima do ultimo bicho volta para "00".
val FB_ANIMALS: List<FbAnimal> = FB_ANIMAL_NAMES.mapIndexed { i, name ->
    val id = (i + 1).toString().padStart(2, '0')
    // Animal i takes tens base+1..base+4: Avestruz (i=0) gets 01-04.
    val base = i * 4
    // The modulo wraps only for Vaca (base 96): 97, 98, 99, 00.
    FbAnimal(id, name, (1..4).map { ((it + base) % 100).toString().padStart(2, '0') })
}

/** Comprimento de cada parte do exemplo da modalidade, separadas por ponto. */
fun fbHunchParts(modality: JbModality): List<Int> =
    modality.regex_sample.split(".").map { it.length }

/** Combinada quando o hunch_length passa do numero de partes do exemplo. */
fun fbIsCombinedModality(modality: JbModality): Boolean =
    modality.hunch_length > fbHunchParts(modality).size

/**
 * O gerador por bicho vale para modalidades nao combinadas, de uma so parte,
 * fora dos sizes "group" e "unit" e com pelo menos 2 digitos.
 */
fun fbAllowsAnimalGenerator(modality: JbModality?): Boolean =
    modality != null &&
        !fbIsCombinedModality(modality) &&
        fbHunchParts(modality).size == 1 &&
        modality.size != "group" &&
        modality.size != "unit" &&
        modality.hunch_size >= 2

/** Opcoes do seletor de bichos (chave = id, valor = descricao). */
fun fbAnimalOptions(): List<KeyValueItem> =
    listOf(KeyValueItem(FB_ANIMAL_ALL, "Todos os bichos")) +
        FB_ANIMALS.map { KeyValueItem(it.id, "${it.id} ${it.name}") }

/** Gera um palpite do animal: digitos aleatorios mais uma dezena sorteada do bicho. */
fun fbGenerateAnimalDigits(modality: JbModality, animal: FbAnimal): String {
    // hunch_size minus two random digits; hunch_size 4 gives two, hunch_size 2 gives none.
    val prefix = (1..modality.hunch_size - 2).map { (0..9).random() }.joinToString("")
    // The animal's ten is always the last two digits, e.g. "37" + "05".
    return prefix + animal.tens.random()
}

/** Gera um palpite totalmente aleatorio com hunch_size digitos. */
fun fbGenerateRandomDigits(modality: JbModality): String =
    (1..modality.hunch_size).map { (0..9).random() }.joinToString("")
