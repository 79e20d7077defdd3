package sample;

// class retention: javac stores it among the invisible annotations
@interface NotNull {
}
