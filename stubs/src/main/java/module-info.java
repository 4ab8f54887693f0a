/**
 * Stand-in for the maker's libansi library, which no registry serves: it holds only the
 * ANSIOutputStream type that mudansi's UserInterfaceFormat names.
 */
module org.cymeren.libansi {
	exports org.cymeren.ansi;
}
