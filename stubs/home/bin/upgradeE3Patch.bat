@rem Stand-in for the product's launcher in bin/: starts the updater, which deletes this file when done.
java -jar upgradenew.jar
