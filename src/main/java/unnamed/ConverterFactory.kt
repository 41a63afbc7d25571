package unnamed

class ConverterFactory(settings: Settings)
