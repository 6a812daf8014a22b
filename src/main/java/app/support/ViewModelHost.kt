package app.support

open class ViewModelHost : ContactExporter()
